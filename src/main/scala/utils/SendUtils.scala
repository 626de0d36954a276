/*
 * Renders a Cms as HTML: title, subtitle, comment, with absent parts empty.
 */
package utils

import fr.aquasys.daeau.cms.itf.Cms

class SendUtils {
  def getCmsEmailToSend(cms: Cms): String =
    s"<h1>${cms.title}</h1><h2>${cms.subtitle.getOrElse("")}</h2><p>${cms.comment.getOrElse("")}</p>"
}
