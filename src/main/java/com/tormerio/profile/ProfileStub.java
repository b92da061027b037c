/*
 * Declares an empty class with no fields or methods.
 */
package com.tormerio.profile;

public class ProfileStub {
}
