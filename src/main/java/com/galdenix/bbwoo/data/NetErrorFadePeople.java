/*
 * Declares no members of its own and behaves exactly as User.
 */
package com.galdenix.bbwoo.data;

public class NetErrorFadePeople extends User {

}
