package com.galdenix.bbwoo.event;

/**
 * This event tells that the current version is too old and the user needs to
 * upgrade to continue
 *
 */

public class AppNeedUpgradeEvent {
}
