/*
 * Mutable holder for one integer badge count, starting at zero.
 */
package com.telnerex.jielianguanjia.domain

class CustomContent {
    var badge = 0
}
