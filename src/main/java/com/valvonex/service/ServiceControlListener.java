package com.valvonex.service;

/**
 * Marks a service that can be controlled (started, stopped, suspended and resumed), as
 * ServiceBase is. The control codes travel in a ServiceControlEvent.
 */
public interface ServiceControlListener
{
}
