/*
 * Declares an empty public class with no fields or methods.
 */
package com.elvonia.offline;

public class UnusedPlaceholder {
}
