/*
 * sendSuccess and sendError build a CRLF-ended text with the zip path and times and pass it to
 * send. send reads the address from the configuration on every call, so a changed address applies
 * to the next notification.
 */
package com.dorrinia.workspace.backup;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.mail.MailService;

import de.schlichtherle.truezip.file.TFile;

import java.util.Date;

import javax.inject.Inject;

/**
 * Mails the result of a backup to the Backup table's NotificationEmailAddress, when one is set.
 */
public class BackupNotificator {

    private final Configuration configuration;
    private final MailService mailService;

    @Inject
    public BackupNotificator(Configuration configuration, MailService mailService) {
        this.configuration = configuration;
        this.mailService = mailService;
    }

    /**
     * startTime and endTime are epoch milliseconds, which the Date constructor expects. They print
     * in Date's default toString form.
     */
    public void sendSuccess(TFile zip, long startTime, long endTime) {
        send("Backup finished successfully",
                String.format("The backup %s finished successfully.\r\nStarted: %s\r\nFinished: %s\r\n",
                        zip.getAbsolutePath(), new Date(startTime), new Date(endTime)));
    }

    public void sendError(TFile zip, long startTime, Exception ex) {
        // The exception is formatted through toString, which gives its class and message but no
        // stack trace.
        send("Backup failed",
                String.format("The backup %s failed.\r\nStarted: %s\r\nError: %s\r\n",
                        zip.getAbsolutePath(), new Date(startTime), ex));
    }

    /**
     * A failure to send is logged only, so it never changes the outcome of the backup.
     */
    private void send(String subject, String text) {
        String address = configuration.getProperty(LocalBackupService.CNF_BACKUP_TABLE, LocalBackupService.CNF_NOTIFICATION_EMAIL_ADDRESS);
        // A missing or blank address turns notifications off without logging anything.
        if (address == null || address.trim().isEmpty()) {
            return;
        }
        try {
            // The address is trimmed, so spaces around it in the configuration do no harm.
            mailService.newMessage(address.trim())
                    .withSubject(subject)
                    .withText(text)
                    .send();
        } catch (Exception e) {
            LogService.mainLogger().warn("Failed to send the backup notification email", e);
        }
    }
}
