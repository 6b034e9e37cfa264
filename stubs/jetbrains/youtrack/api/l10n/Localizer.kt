/*
 * Stand-in for the host's localizer: messages come from the plug-in's message bundle.
 */
package jetbrains.youtrack.api.l10n

import java.text.MessageFormat
import java.util.ResourceBundle

class Localizer {
    private val bundle = ResourceBundle.getBundle("jetbrains.youtrack.zendesk.messages")

    fun localizedMsgInServerLocale(key: String, vararg arguments: Any?): String = MessageFormat.format(bundle.getString(key), *arguments)
}

val localizer = Localizer()
