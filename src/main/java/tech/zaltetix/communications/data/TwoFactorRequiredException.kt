/*
 * Signals that sign-in needs a second-factor code and says how it arrives.
 */
package tech.zaltetix.communications.data

/**
 * "email" selects the email prompt, and any other method gets the authenticator prompt.
 */
class TwoFactorRequiredException(val method: String) : Exception(
    if (method == "email") "Enter the code sent to your email."
    else "Enter the code from your authenticator app."
)
