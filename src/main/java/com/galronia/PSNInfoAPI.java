/*
 * Declares an empty public class with no fields or methods.
 */
package com.galronia;

public class PSNInfoAPI {
	
}
