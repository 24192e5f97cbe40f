package com.taldavan.circuitsafari;

import a.e.c.b_2;

/**
 * Declares no members of its own, and all behaviour comes from b_2.
 */
public class GenericFileProvider extends b_2 {
}
