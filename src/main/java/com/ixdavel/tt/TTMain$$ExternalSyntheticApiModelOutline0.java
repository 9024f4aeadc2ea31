/*
 * Declares an empty final class with no fields or methods.
 */
package com.ixdavel.tt;

public final class TTMain$$ExternalSyntheticApiModelOutline0 {
}
