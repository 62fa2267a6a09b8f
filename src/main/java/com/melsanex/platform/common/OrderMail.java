package com.melsanex.platform.common;

import com.melsanex.common.AsyncRunner;
import com.melsanex.common.Util;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * The e-mail of an order that filled or was rejected, sent when the order-submission settings ask
 * for it, through the smtp settings of config.json (server, port, protocol, user, password, from
 * and to). Nothing is sent while e-mail is off (method NONE) or no server is set.
 */
public class OrderMail {

  /** The order filled (filled true) or was rejected: mails it when the user asked for that. */
  public static void orderDone(MWOrder order, boolean filled) {
    // The settings' accessors: isUseLiveQuotes is e-mail on filled, isAutoRefresh on rejected.
    if (!(filled ? AppSettings.isUseLiveQuotes() : AppSettings.isAutoRefresh())) return;
    if (AppSettings.getEmailMethod() != Enums.EmailMethod.SMTP || Util.isEmpty(AppSettings.getEmailUser())) return;
    String subject = Labels.get(filled ? "MAIL_ORDER_FILLED" : "MAIL_ORDER_REJECTED", describe(order));
    String text = order.getAccountID() + "\n" + describe(order) + (filled ? "" : "\n" + Util.toString(order.getRejectReason()));
    AsyncRunner.execute(() -> {
      try {
        send(subject, text);
      }
      catch (Exception e) {
        Util.log.warning("OrderMail: " + subject + ": " + Util.getMessage(e));
      }
    });
  }

  // "BUY 2 ESH7 LMT 5973.75 filled at 5973.75"
  private static String describe(MWOrder o) {
    MWInstrument i = o.getInstrument();
    String s = o.getAction() + " " + AllowedOptionRegistry.formatQuantity(o.getQuantity(), i) + " " + i.getSymbol() + " " + o.getType();
    float price = o.isLimit() ? o.getLimitPrice() : o.getAuxPrice();
    if (!o.isMarket() && i.isValueValid(price)) s += " " + i.formatValue(price);
    if (o.isFilled() && i.isValueValid(o.getAvgFillPrice())) s += " @ " + i.formatValue(o.getAvgFillPrice());
    return s;
  }

  /** Sends a plain-text mail from the smtp settings' sender to their recipient (the sender when none). */
  private static void send(String subject, String text) throws Exception {
    // The smtp settings under their accessors' names: getEmailUser is the server, getEmailHost the
    // user name, getEmailUsername the sender and getEmailFrom the recipient.
    String user = AppSettings.getEmailHost(), from = AppSettings.getEmailUsername();
    String to = Util.isEmpty(AppSettings.getEmailFrom()) ? from : AppSettings.getEmailFrom();
    Properties p = new Properties();
    p.put("mail.smtp.host", AppSettings.getEmailUser());
    p.put("mail.smtp.port", Integer.toString(AppSettings.getSmtpPort()));
    p.put("mail.smtp.connectiontimeout", "20000");
    p.put("mail.smtp.timeout", "20000");
    if (AppSettings.getEmailProtocol() == Enums.EmailProtocol.TLS) p.put("mail.smtp.starttls.enable", "true");
    if (AppSettings.getEmailProtocol() == Enums.EmailProtocol.SSL) p.put("mail.smtp.ssl.enable", "true");
    p.put("mail.smtp.auth", Boolean.toString(!Util.isEmpty(user)));
    Session session = Session.getInstance(p, Util.isEmpty(user) ? null : new Authenticator() {
      @Override
      protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, AppSettings.getEmailPassword());
      }
    });
    MimeMessage m = new MimeMessage(session);
    m.setFrom(new InternetAddress(from));
    m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
    m.setSubject(subject);
    m.setText(text);
    Transport.send(m);
  }
}
