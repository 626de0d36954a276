/*
 * Holds a reader for the Long under a JSON object's "id" key.
 */
package utils

import play.api.libs.json._

object CommonReadUtil {
  val idReads: Reads[Long] = (JsPath \ "id").read[Long]
}
