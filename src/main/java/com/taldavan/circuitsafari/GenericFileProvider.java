package com.taldavan.circuitsafari;

import androidx.core.content.FileProvider;

/**
 * Declares no members of its own, and all behaviour comes from FileProvider.
 */
public class GenericFileProvider extends FileProvider {
}
