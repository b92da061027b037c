/*
 * Declares an empty public class with no fields or methods.
 */
package com.galmelin.instamessage.free.data.sync;

public class ModelConstants {
}
