/*
 * Declares an empty class with no fields or methods.
 */
package com.bridalio.engine;

public class PreviewEngine {
}
