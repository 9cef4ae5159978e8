/*
 * Drives a console MQTT client, run as a separate Java process, through its prompts and menu
 * against a local mosquitto broker, and checks its printed text and exit status. Each process is a
 * Session: a daemon thread copies its merged output into a shared buffer, expect waits on that
 * buffer, and answer moves a search cursor past each prompt before sending a line, so prompts must
 * be answered in the order the program prints them. client() answers the connect prompts, menu()
 * gives one menu word with its follow-up answers, and slowLink() puts a delaying relay between one
 * client and the broker. The broker starts once for the class, while client processes are listed
 * and killed after each test.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs the client as a user does, answering each prompt after it appears, against a mosquitto
 * that this class starts on 127.0.0.1:1883 with one password user.
 */
class ClientTest {
    private static final String HOST = "127.0.0.1";
    private static final String USER = "tester";
    private static final String PASSWORD = "secret";
    /**
     * Tail of the menu text; matching it means the client is back at its menu and ready for a
     * word.
     */
    private static final String MENU = "`exit` to exit\n>>";
    /**
     * Every process program() starts goes here, so stopClients can kill those a test leaves
     * running.
     */
    private static final List<Session> sessions = new ArrayList<>();
    private static Session broker;

    @BeforeAll
    static void startBroker() throws Exception {
        Path dir = Files.createTempDirectory("mosquitto");
        // mosquitto started as root drops to user mosquitto, which must still read these files.
        dir.toFile().setReadable(true, false);
        dir.toFile().setExecutable(true, false);
        Path passwords = dir.resolve("passwd");
        // The config binds the broker to HOST only, refuses anonymous logins and names the
        // password file, which is only created below; the broker reads both only when it starts.
        Path config = Files.writeString(dir.resolve("mosquitto.conf"),
                "listener 1883 " + HOST + "\nallow_anonymous false\npassword_file " + passwords + "\n");
        try {
            // waitFor makes sure the password file is written before the broker starts and reads
            // it.
            new ProcessBuilder("mosquitto_passwd", "-c", "-b", passwords.toString(), USER, PASSWORD)
                    .inheritIO().start().waitFor();
            broker = new Session("mosquitto", "-c", config.toString());
        } catch (IOException e) {
            fail("mosquitto is not installed (apt-get install mosquitto): " + e);
        }
        // Tests connect only after the broker's log shows " running", waited for up to 15 s.
        broker.expect(" running");
    }

    @AfterAll
    static void stopBroker() {
        broker.stop();
    }

    @AfterEach
    void stopClients() {
        // Processes that already ended, such as those whose exit status was checked, are killed
        // too, which is harmless.
        sessions.forEach(Session::stop);
        sessions.clear();
    }

    @Test
    void otherVersionEndsWithStatus1() throws Exception {
        Session s = program();
        s.answer("(3/5)?\n>>", "4");
        assertEquals(1, s.exitStatus());
    }

    @ParameterizedTest
    @ValueSource(ints = {3, 5})
    void otherCleanSessionAnswerEndsWithStatus2(int version) throws Exception {
        // "maybe" is neither y nor n, so client() stops right after the clean-session prompt and
        // the program must end with status 2.
        assertEquals(2, client(version, "unclean", PASSWORD, HOST, "maybe", "null").exitStatus());
    }

    @ParameterizedTest
    @ValueSource(ints = {3, 5})
    void publishSubscribeUnsubscribe(int version) throws Exception {
        // Version 3 and 5 clients label the message body differently.
        String prefix = version == 3 ? "\nPayload: " : "\nMessage: ";
        Session subscriber = client(version, "subscriber");
        menu(subscriber, "s", "a");
        menu(subscriber, "s", "b");
        Session publisher = client(version, "publisher");
        // an unknown word shows the menu again
        menu(publisher, "x");
        menu(publisher, "p", "a", "one");
        menu(publisher, "p", "b", "two");
        // The second expect searches from the same cursor as the first, since no prompt was
        // answered in between.
        subscriber.expect("Topic: a\nQoS: 2" + prefix + "one");
        subscriber.expect("Topic: b\nQoS: 2" + prefix + "two");

        // published on the unsubscribing connection, which the broker reads in order
        menu(subscriber, "u", "a");
        menu(subscriber, "p", "a", "three");
        menu(subscriber, "p", "b", "four");
        // Waiting for "four" first makes the check below meaningful, because "three" was published
        // earlier on the same connection.
        subscriber.expect(prefix + "four");
        assertFalse(subscriber.output().contains("three"), subscriber.output());
        menu(subscriber, "d");
        assertEquals(0, subscriber.exitStatus());
    }

    @Test
    void retainedPublishReachesLaterSubscriber() throws Exception {
        Session publisher = client(3, "retainer");
        // The publisher has ended before the second client starts, so "kept" can reach that client
        // only if the broker held the message.
        menu(publisher, "pr", "retained", "kept");
        menu(publisher, "d");
        assertEquals(0, publisher.exitStatus());
        Session subscriber = client(3, "late");
        menu(subscriber, "s", "retained");
        subscriber.expect("Payload: kept");
    }

    @ParameterizedTest
    @ValueSource(ints = {3, 5})
    void willIsSentOnExitButNotOnDisconnect(int version) throws Exception {
        Session watcher = client(version, "watcher");
        menu(watcher, "s", "will");
        try (ServerSocket listener = new ServerSocket(1883, 1, InetAddress.getByName("127.0.0.2"))) {
            Thread link = slowLink(listener);
            // This client connects through the relay with will topic "will", so its will text
            // would be "gone-slow" plus the version.
            Session slow = client(version, "slow", PASSWORD, "127.0.0.2", "y", "will");
            menu(slow, "p", "any", "x");
            menu(slow, "d");
            assertEquals(0, slow.exitStatus());
            // Waits up to 15 s for the relay to pass the client's side through to its end, so the
            // disconnect has reached the broker before the listener closes and before the absence
            // check below.
            link.join(15000);
        }
        Session quitter = client(version, "quitter", PASSWORD, HOST, "y", "will");
        menu(quitter, "exit");
        watcher.expect("gone-quitter");
        // gone-quitter arrives only after the slow client has ended, so a will from the slow
        // client would already be in the output.
        assertFalse(watcher.output().contains("gone-slow"), watcher.output());
    }

    @ParameterizedTest
    @ValueSource(ints = {3, 5})
    void resumedSessionGetsQueuedMessage(int version) throws Exception {
        // Answering "n" keeps the session; for version 5 client() also gives an expiry of 60 so it
        // outlives the disconnect.
        Session first = client(version, "resumer", PASSWORD, HOST, "n", "null");
        menu(first, "s", "queue");
        menu(first, "p", "queue", "subscribed");
        // Getting its own message back shows the subscription is active before this client exits.
        first.expect("subscribed\n");
        menu(first, "exit");
        assertEquals(0, first.exitStatus());
        Session publisher = client(version, "queuer");
        menu(publisher, "p", "queue", "queued");
        // The same ID plus version resumes the stored session, so the message published meanwhile
        // must be delivered on connect.
        client(version, "resumer", PASSWORD, HOST, "n", "null").expect("Topic: queue\nQoS: 2");
    }

    @ParameterizedTest
    @ValueSource(ints = {3, 5})
    void wrongPasswordLeavesMenuNotConnected(int version) throws Exception {
        Session s = client(version, "intruder", "wrong", HOST, "y", "null");
        // The refused connect prints a reason number that differs between the two versions.
        s.expect(version == 3 ? "reason 5\n" : "reason 135\n");
        menu(s, "p", "any", "x");
        // Publishing while not connected prints an error code in parentheses, yet the menu keeps
        // working and exit gives status 0.
        s.expect("(32104)");
        menu(s, "exit");
        assertEquals(0, s.exitStatus());
    }

    @ParameterizedTest
    @ValueSource(ints = {3, 5})
    void sessionTakenOverLosesConnection(int version) throws Exception {
        Session first = client(version, "twin");
        first.expect(MENU);
        // A second client with the same ID makes the broker drop the first, whose message text
        // depends on the version.
        client(version, "twin");
        first.expect(version == 3 ? "Lost connection." : "Disconnected from broker.");
    }

    private static Session program() throws IOException {
        // Runs com.Client on the same JVM and class path as the tests, so the client under test is
        // the one just built.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Session s = new Session(java, "-cp", System.getProperty("java.class.path"), "com.Client");
        sessions.add(s);
        return s;
    }

    private static Session client(int version, String clientId) throws Exception {
        return client(version, clientId, PASSWORD, HOST, "y", "null");
    }

    /** Starts the client and answers its connect prompts; the ID and will get the version. */
    private static Session client(int version, String clientId, String password, String host,
                                  String clean, String willTopic) throws Exception {
        Session s = program();
        s.answer("(3/5)?\n>>", String.valueOf(version));
        s.answer("u>", USER);
        s.answer("p>", password);
        // Appending the version keeps the version 3 and version 5 runs of a test from sharing a
        // client ID.
        s.answer("clientID\n>>", clientId + version);
        s.answer("IP >>", host);
        s.answer("(y/n)\n>>", clean);
        if (!clean.matches("y|n")) {
            return s; // the program ends here
        }
        if (version == 5) {
            // With "n" the 60 s expiry keeps the session after disconnect; with "y" an expiry of 0
            // is given.
            s.answer("expiry time\n>>", clean.equals("n") ? "60" : "0");
        }
        s.answer("no will message)\n>>", willTopic);
        if (!willTopic.equals("null")) {
            // The will text names the client ID and version, which is what the watcher in the will
            // test looks for.
            s.answer("the will message\n>>", "gone-" + clientId + version);
        }
        return s;
    }

    /** Gives a menu word at the menu, then each answer at the prompt that follows. */
    private static void menu(Session s, String word, String... answers) throws Exception {
        s.answer(MENU, word);
        for (String answer : answers) {
            // Each ">>" is searched for after the previous prompt, since answer moves the cursor
            // past it, so one prompt is never matched twice.
            s.answer(">>", answer);
        }
    }

    /**
     * A slow link to the test broker: takes one connection and passes each chunk on, both ways,
     * after holding it 300 ms. The returned thread ends once the client's side has been passed on.
     */
    private static Thread slowLink(ServerSocket listener) {
        Thread link = new Thread(() -> {
            try {
                Socket client = listener.accept();
                Socket server = new Socket(HOST, 1883);
                // Broker-to-client runs on its own thread and client-to-broker on this one, so the
                // returned thread ends when the client's side is finished.
                new Thread(() -> pass(server, client)).start();
                pass(client, server);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        link.start();
        return link;
    }

    private static void pass(Socket from, Socket to) {
        byte[] chunk = new byte[4096];
        try {
            for (int n; (n = from.getInputStream().read(chunk)) > 0; ) {
                // Every chunk is held 300 ms in either direction before it is written on.
                Thread.sleep(300);
                to.getOutputStream().write(chunk, 0, n);
            }
        } catch (IOException | InterruptedException e) {
            // one end has gone
        }
        try {
            // Half-closing forwards end of stream, so the reader on the far side stops and the
            // opposite pass can end as well.
            to.shutdownOutput();
        } catch (IOException e) {
            // already closed
        }
    }

    /** One run of a program: its merged output, read as it comes, and its input. */
    static class Session {
        private final Process process;
        private final PrintStream input;
        private final StringBuilder output = new StringBuilder();
        /**
         * Index in output where the next expect starts searching; answer sets it just past the
         * last prompt matched.
         */
        private int seen;

        Session(String... command) throws IOException {
            // Merging error output into standard output puts error text in the buffer and in
            // failure messages.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Autoflush on makes each println reach the program at once.
            input = new PrintStream(process.getOutputStream(), true);
            Thread reader = new Thread(() -> {
                try (Reader out = new InputStreamReader(process.getInputStream())) {
                    // Reads one character at a time and wakes any waiting expect after each one.
                    for (int c; (c = out.read()) != -1; ) {
                        synchronized (output) {
                            output.append((char) c);
                            output.notifyAll();
                        }
                    }
                } catch (IOException e) {
                    // the program has ended
                }
            });
            // Being a daemon, a reader stuck on a live process cannot keep the test JVM running.
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits up to 15 s for text to appear after the last prompt answered; returns where. */
        int expect(String text) throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            synchronized (output) {
                int at;
                // Text before the cursor is ignored, so a prompt printed again later is matched
                // anew rather than on its old copy.
                while ((at = output.indexOf(text, seen)) < 0) {
                    long left = end - System.currentTimeMillis();
                    assertTrue(left > 0, "no \"" + text + "\" after:\n" + output.substring(seen));
                    // wait releases the lock so the reader can append, and the loop checks again
                    // after each wake or once the remaining time is up.
                    output.wait(left);
                }
                return at;
            }
        }

        void answer(String prompt, String line) throws InterruptedException {
            // The cursor moves to the end of the matched prompt, not its start, so the next search
            // begins after it.
            seen = expect(prompt) + prompt.length();
            input.println(line);
        }

        String output() {
            synchronized (output) {
                return output.toString();
            }
        }

        int exitStatus() throws InterruptedException {
            // A false result from waitFor means the program still runs after 15 s, and the test
            // fails showing its output.
            assertTrue(process.waitFor(15, TimeUnit.SECONDS), "still running:\n" + output());
            return process.exitValue();
        }

        void stop() {
            process.destroyForcibly();
        }
    }
}
