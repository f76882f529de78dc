/*
 * Sends plain-text mail through the configured JavaMailSender, including a status mail that lists
 * every device with its supply levels, one line each.
 */
package ru.gartabex.ep.service;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.stereotype.Service;

import ru.gartabex.ep.dao.PrinterDao;

@Service
public class CommonEmailServiceImpl {

    private final JavaMailSender mailSender;
    private final PrinterDao printerDao;

    public CommonEmailServiceImpl(JavaMailSender mailSender, PrinterDao printerDao) {
        this.mailSender = mailSender;
        this.printerDao = printerDao;
    }

    public void sendSimpleMessageForSchemasInfo(String to) {
        // Lines come in device then supply order; a device without supplies still appears, shown
        // with '-'.
        sendSimpleMessage(to, "EyePrint: devices", String.join("\n", printerDao.getSupplyLines()));
    }

    public void sendSimpleMessage(String to, String subject, String text) {
        SimpleMailMessage message = new SimpleMailMessage();
        message.setTo(to);
        message.setSubject(subject);
        message.setText(text);
        // Send failures propagate to the caller.
        mailSender.send(message);
    }
}
