/*
 * Declares a class that has no fields or methods.
 */
package org.beldarel.tala.data;

public class LandmarkCache {

}
