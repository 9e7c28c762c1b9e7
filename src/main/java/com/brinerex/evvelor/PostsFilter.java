/*
 * Declares an empty public class with no fields or methods.
 */
package com.brinerex.evvelor;

public class PostsFilter {

}
