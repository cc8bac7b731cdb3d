/*
 * Declares an empty class in the util package with no members.
 */
package org.beldarel.tala.util;

public class Constant {
}
