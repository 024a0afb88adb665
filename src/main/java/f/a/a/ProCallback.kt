/*
 * The outcomes of a pro check: onPro and onFree carry a token, onError a message.
 */
package f.a.a

interface ProCallback {
    fun onNotPro()
    fun onPro(token: String)
    fun onFree(token: String)
    fun onError(message: String)
}
