/*
 * Mutable pair of a token type and token string, both starting empty.
 */
package com.telnerex.jielianguanjia.domain

class PushToken {
    var type = ""
    var token = ""
}
