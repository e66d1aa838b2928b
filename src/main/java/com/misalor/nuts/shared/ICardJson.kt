package com.misalor.nuts.shared

interface ICardJson {
    /**
     * All four inputs and the result may be null.
     */
    fun getCardJson(product: String?, state: String?, model: String?, otherInfo: String?): String?
}
