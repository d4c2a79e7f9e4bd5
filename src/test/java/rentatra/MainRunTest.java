/*
 * Runs the program in a separate JVM and checks what a whole run produces: the licence message
 * ending a run before any work, Config's messages for bad files, the shell script of psql
 * commands, the printed summary, the mail sent at the end and progress shown in pg_stat_activity.
 * Each test writes a configuration file with cfg and work, starts Main or MainRunner through java
 * or start, and reads the process output from a log file. An SMTP server on a free port, started
 * before and stopped after each test, stores every delivered message in mails for the mail checks.
 */
package rentatra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import jakarta.mail.Multipart;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.subethamail.smtp.MessageHandler;
import org.subethamail.smtp.server.SMTPServer;

/**
 * Jobs 10-14 through Main as it runs: the licence stop, Config's errors, and whole runs (script
 * file, summary, mail, progress as application_name) in a separate JVM.
 */
class MainRunTest extends TestBase {

    /**
     * One delivered message together with the recipients given in the SMTP envelope.
     */
    record Mail(List<String> to, MimeMessage msg) {
    }

    /**
     * Synchronized because the SMTP server adds to it from its own threads while the test thread
     * reads it.
     */
    final List<Mail> mails = Collections.synchronizedList(new ArrayList<Mail>());
    SMTPServer smtp;

    @BeforeEach
    void startSmtp() {
        // Port 0 lets the server pick a free port, read back by sendmail through getPortAllocated;
        // the factory makes a fresh handler per session, so each handler's to list holds only that
        // message's recipients.
        smtp = SMTPServer.port(0).messageHandlerFactory(ctx -> new MessageHandler() {
            final List<String> to = new ArrayList<String>();

            public void from(String from) {
            }

            public void recipient(String r) {
                to.add(r);
            }

            public String data(InputStream in) throws java.io.IOException {
                try {
                    // Reads the whole message into memory and parses it as MIME; a parse failure
                    // is rethrown as the IOException that data may throw.
                    mails.add(new Mail(to, new MimeMessage(Session.getInstance(new Properties()),
                            new ByteArrayInputStream(in.readAllBytes()))));
                } catch (jakarta.mail.MessagingException e) {
                    throw new java.io.IOException(e);
                }
                return null;
            }

            public void done() {
            }
        }).build();
        smtp.start();
    }

    @AfterEach
    void stopSmtp() {
        smtp.stop();
    }

    @Test
    void licenceOverStopsBeforeAnyWork() throws Exception {
        // Any earlier output is deleted first, so its absence afterwards shows this run wrote
        // nothing.
        File out = new File(outfile("mr_lic") + ".sql");
        out.delete();
        // Main itself is started, not MainRunner, because the licence check is in Main.main; the
        // work's config check still prints OK before the run stops.
        String stdout = java("rentatra.Main", cfg("", work("select * from MR_NONE", "mr_lic", "")));
        assertTrue(stdout.contains("License period = 2025-06-19"), stdout);
        assertTrue(stdout.contains("Check work config for mr_lic...OK."), stdout);
        assertTrue(stdout.contains("The license period is over."), stdout);
        assertFalse(stdout.contains("Start work"), stdout);
        assertFalse(out.exists());
    }

    @Test
    void configErrorsAreReported() throws Exception {
        // Leaves out oradb to trigger Config's check for the required keys.
        String noOradb = file("{\"orausername\":\"sa\",\"orapassword\":\"sa\",\"work\":[]}");
        assertEquals("Must provide \"oradb\", \"orausername\", \"orapassword\" and \"work\" parameters in your config file",
                assertThrows(Exception.class, () -> new Config(noOradb)).getMessage());
        // load maybe is outside the accepted values, so Config throws while reading the work.
        String badLoad = cfg("", work("select 1 from dual", "mr_bad", ",\"load\":\"maybe\""));
        assertEquals("Value \"maybe\" is invalid. It must be \"yes\", \"no\",\"direct\",\"directbinary\" or \"if target empty\"",
                assertThrows(Exception.class, () -> new Config(badLoad)).getMessage());
    }

    @Test
    void runWritesScriptPrintsSummaryAndMails() throws Exception {
        createSource("MR_SRC1");
        createSource("MR_SRC2");
        createTarget("mr_t1");
        createTarget("mr_t2");
        String script = outfile("mr_run");
        new File(script + ".sh").delete();
        // A global outfile makes the run write a shell script at that path plus .sh, and sendmail
        // adds the mail settings.
        String stdout = java("rentatra.MainRunner", cfg("\"outfile\":\"" + script + "\"," + sendmail(),
                work("select * from MR_SRC1", "mr_t1", ""), work("select * from MR_SRC2", "mr_t2", "")));
        String summary = summary(stdout);
        // Three rows in each of two source tables give the 6 records in 2 tables the summary must
        // show.
        assertTrue(summary.matches("Total time:.* :: +6 records in 2 tables :: \\d+ records per second"), summary);

        File sh = new File(script + ".sh");
        assertTrue(sh.canExecute());
        List<String> lines = Files.readAllLines(sh.toPath());
        // A first line plus one line per work, so two works give three lines, with the psql lines
        // in work order.
        assertEquals(3, lines.size(), lines.toString());
        assertTrue(lines.get(1).startsWith("psql -f " + outfile("mr_t1") + ".sql "), lines.get(1));
        assertTrue(lines.get(2).startsWith("psql -f " + outfile("mr_t2") + ".sql "), lines.get(2));
        // Running the script is what loads the tables, since each work built by work has load no.
        assertEquals(0, new ProcessBuilder("sh", sh.getPath()).inheritIO().start().waitFor());
        assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, "mr_t1")).toArray());
        assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, "mr_t2")).toArray());

        Mail mail = oneMail();
        assertEquals("rentatra: successful completion", mail.msg().getSubject());
        assertEquals(List.of("a@example.org", "b@example.org"), mail.to());
        assertTrue(body(mail).contains(summary), body(mail));
    }

    @Test
    void runWithAFailingWorkMailsErrors() throws Exception {
        createSource("MR_SRC3");
        // The second work reads a table never created, so one work fails while the run still exits
        // with 0 and sends mail.
        String stdout = java("rentatra.MainRunner", cfg(sendmail(), work("select * from MR_SRC3", "mr_t3", ""),
                work("select * from MR_NO_SUCH_TABLE", "mr_t4", "")));
        String summary = summary(stdout);
        // The summary still counts both tables and ends with the error count.
        assertTrue(summary.contains(" records in 2 tables :: ") && summary.endsWith("Errors:1"), summary);
        Mail mail = oneMail();
        assertEquals("rentatra: completion with errors", mail.msg().getSubject());
        assertTrue(body(mail).contains(summary), body(mail));
    }

    @Test
    void progressIsPublishedAsApplicationName() throws Exception {
        createSource("MR_SRC5");
        createTarget("mr_t5");
        File log = new File(DIR, "mr-progress.log");
        // pg_sleep(3) in sqlbefore holds the work for three seconds, giving the polling loop below
        // time to see its application_name.
        Process p = start("rentatra.MainRunner", cfg("", work("select * from MR_SRC5", "mr_t5",
                ",\"load\":\"direct\",\"sqlbefore\":\"select pg_sleep(3)\"")), log);
        Set<String> seen = new TreeSet<String>();
        // Polls every 100 ms, collecting each distinct rentatra application_name in this database,
        // until the process ends or 60 seconds pass.
        long end = System.currentTimeMillis() + 60000;
        do {
            seen.addAll(pgRows("select application_name from pg_stat_activity where application_name like 'rentatra %'"
                    + " and datname = '" + PGDB + "'"));
        } while (!p.waitFor(100, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end);
        assertFalse(p.isAlive(), "run did not end");
        assertEquals(0, p.exitValue(), Files.readString(log.toPath()));
        // tables 1, unloaded 0, loaded 0, indexed 0, unloading 1 (the work in its sqlbefore)
        assertTrue(seen.stream().anyMatch(s -> s.matches("rentatra 1;0;0;0;1;0;0;\\d+;\\d+;\\d+;0;")), seen.toString());
        assertArrayEquals(EXPECTED, pgRows(String.format(PG_SELECT, "mr_t5")).toArray());
    }

    // ---- helpers

    String sendmail() {
        // Mail settings pointing at the local SMTP server's allocated port, with the measure key
        // set and two recipients in one comma-separated string.
        return "\"measure\":\"R\",\"sendmail\":{\"host\":\"127.0.0.1\",\"port\":\"" + smtp.getPortAllocated()
                + "\",\"sender\":\"rentatra@example.org\",\"recipients\":\"a@example.org, b@example.org\"}";
    }

    /**
     * A work that unloads to a file under DIR named after its target and never loads; more is
     * appended as is, so when not empty it must begin with a comma.
     */
    static String work(String query, String target, String more) {
        return "{\"query\":\"" + query + "\",\"target\":\"" + target + "\",\"unload\":\"yes\",\"load\":\"no\",\"outfile\":\""
                + outfile(target) + "\"" + more + "}";
    }

    /** A configuration file with the test databases as global keys. */
    static String cfg(String globals, String... works) throws Exception {
        // Same keys as TestBase.config, but the file is only written, not read, so the child JVM
        // is the one that reads it.
        return file("{\"oradb\":\"" + oradb() + "\",\"orausername\":\"sa\",\"orapassword\":\"sa\",\"pghost\":\"127.0.0.1\","
                + "\"pgport\":\"5432\",\"pgdb\":\"" + PGDB + "\",\"pgusername\":\"postgres\",\"pgpassword\":\"\","
                + (globals.isEmpty() ? "" : globals + ",") + "\"work\":[" + String.join(",", works) + "]}");
    }

    static String file(String json) throws Exception {
        // nanoTime keeps file names distinct between calls.
        File f = new File(DIR, "mr-cfg" + System.nanoTime() + ".json");
        Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    static Process start(String mainClass, String cfg, File log) throws Exception {
        // Uses the running JVM's java binary and class path so the child sees the same classes,
        // test classes such as MainRunner included; stderr is merged into the log file.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                mainClass, cfg).redirectErrorStream(true).redirectOutput(log).start();
    }

    /** Runs the class in a new JVM on the test class path; checks exit code 0, returns the output. */
    static String java(String mainClass, String cfg) throws Exception {
        File log = new File(DIR, "mr-run" + System.nanoTime() + ".log");
        Process p = start(mainClass, cfg, log);
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "run did not end");
        String out = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    static String summary(String stdout) {
        // Only lines after the completion marker are searched and the first Total time line is
        // returned; orElseThrow fails the test when there is none.
        int i = stdout.indexOf("--- program complete ---");
        assertTrue(i >= 0, stdout);
        return stdout.substring(i).lines().filter(l -> l.startsWith("Total time:")).findFirst().orElseThrow();
    }

    Mail oneMail() {
        // Exactly one mail must arrive per run.
        assertEquals(1, mails.size(), mails.toString());
        return mails.get(0);
    }

    static String body(Mail mail) throws Exception {
        // The message is multipart and its first part holds the text body as a String.
        return (String) ((Multipart) mail.msg().getContent()).getBodyPart(0).getContent();
    }
}
