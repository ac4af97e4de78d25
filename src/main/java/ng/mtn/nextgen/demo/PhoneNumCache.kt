package ng.mtn.nextgen.demo

/**
 * The signed-in user's phone number and token. The host's own sign-in sets them; nothing else here does.
 */
object PhoneNumCache {
    var phoneNumber: String = ""
    var token: String = ""
}
