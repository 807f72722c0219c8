/*
 * Declares an empty final class with no fields or methods.
 */
package com.welmeto.control;

public final class MainActivityBackport {
}
