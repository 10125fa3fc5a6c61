/*
 * Declares an empty class with no fields or methods.
 */
package com.dorlavex.guitar.Utils;

public class TunnerThread {



}
