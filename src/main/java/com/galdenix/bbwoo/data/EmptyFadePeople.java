/*
 * Adds no members to User, so instances differ from User only by type.
 */
package com.galdenix.bbwoo.data;

public class EmptyFadePeople extends User {
}
