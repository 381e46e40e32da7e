package com.qualeza.util;

import java.util.Arrays;
import java.util.List;

/**
 * Constants shared by the classes that implement this interface.
 */
public interface AppConstants {

	/**
	 * Read permissions asked for at Facebook login: the basic profile and the e-mail address.
	 */
	List<String> PERMISSIONS = Arrays.asList("public_profile", "email");
}
