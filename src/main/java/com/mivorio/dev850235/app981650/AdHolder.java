/*
 * Empty final class with no members, state or behaviour.
 */
package com.mivorio.dev850235.app981650;

public final class AdHolder {
}
