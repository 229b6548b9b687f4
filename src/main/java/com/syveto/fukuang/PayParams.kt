package com.syveto.fukuang

/** The payment parameters that the calling app passes as the payparams extra. */
class PayParams(val productId: String, val orderID: String)
