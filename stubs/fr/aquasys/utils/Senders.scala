// Plain stand-ins for a mailing provider, an SMS gateway and a push notification service: each prints what it is given.
package fr.aquasys.utils

class MailUtils {
  def sendMailSendEhic(emails: Seq[String], subject: String, message: String): Unit =
    println(s"mail to $emails: $subject: $message")
}

class SmsUtils {
  def sendSms(message: String, phoneNumbers: Seq[String]): Unit =
    println(s"sms to $phoneNumbers: $message")
}

package notif {
  class NotificationsUtil {
    def sendNotif(title: Option[String], body: Option[String], logins: Option[Seq[String]], app: String): Unit =
      println(s"notification on $app to $logins: $title: $body")
  }
}
