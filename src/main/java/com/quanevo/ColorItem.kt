/*
 * Holds a colour's display name and its hex string, which ColorAdapter parses.
 */
package com.quanevo

class ColorItem(val name: String, val hex: String) {
}
