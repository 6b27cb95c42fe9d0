package com.valvonex.extstorage;

/**
 * Credentials a storage location may ask for before it hands out a file. The file storage
 * needs none and is passed null.
 */
public interface StorageCredentials
{
}
