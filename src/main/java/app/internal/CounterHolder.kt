/*
 * Holds one mutable integer that starts at zero, with no synchronization.
 */
package app.internal

class CounterHolder {
    var value = 0
}
