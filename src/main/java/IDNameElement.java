		/**
		 * Holds a person's id, first and last name and a private flag, and orders entries by the
		 * display name "Last, First", or by the first name alone when the last name is empty,
		 * using case-sensitive String comparison. The Object overload delegates to the typed
		 * overload only when this object is an instance of the argument's class; otherwise it
		 * throws ClassCastException.
		 */
		class IDNameElement implements Comparable
		{
			public String m_id;
			public String m_Firstname;
			public String m_Lastname;
            public boolean m_bPrivate;

			// implementation of Comparable, so we can sort the list
			public int compareTo(Object otherObject) throws ClassCastException
			{
				Class classType = otherObject.getClass();

				if(classType.isInstance(this)) 
				{
					IDNameElement otherElement = (IDNameElement)otherObject;
                    return compareTo(otherElement);
				}

				else
				{
					throw new ClassCastException("Cannot compare an IDNameElement to a non-IDNameElement");
				}
			}

			public int compareTo(IDNameElement otherElement)
			{
                String fullname = m_Lastname + ((m_Lastname.length() > 0) ? ", " : "") + m_Firstname;
                String otherFullname = otherElement.m_Lastname + ((otherElement.m_Lastname.length() > 0) ? ", " : "") + otherElement.m_Firstname;
                return fullname.compareTo(otherFullname);
			}
		}
