/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.lorretia.avgchapters.episodestories.romance;

public abstract class MyFirebaseMessagingService$$ExternalSyntheticApiModelOutline0 {}
