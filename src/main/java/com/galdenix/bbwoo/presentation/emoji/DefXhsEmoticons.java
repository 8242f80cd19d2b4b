/*
 * Declares an empty public class with no fields or methods.
 */
package com.galdenix.bbwoo.presentation.emoji;

public class DefXhsEmoticons {}
