/*
 * Runs an interactive console session against an MQTT broker with the Paho MQTT 5 asynchronous
 * client. It prompts for credentials, client ID, broker host, clean start, a session expiry
 * interval and an optional will, builds the connection options from them, and blocks until the
 * connect attempt ends. A menu loop then publishes, subscribes, unsubscribes or disconnects, using
 * QoS 2 where a QoS is given. Incoming messages and disconnect or error events are printed by the
 * callback, mixed in with the menu prompts. The static fields are written during setup, and the
 * loop reuses the same client.
 */
package com;

import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.client.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;

public class ClientV5 {
    /**
     * Filled from the console in main and read only while the options and client are built.
     */
    public static String userName;
    public static String password;
    public static String clientId;
    public static String broker;
    public static MqttConnectionOptions connectOptions;

    /**
     * Created once in main before connecting; every menu command goes through this instance.
     */
    public static MqttAsyncClient client = null;


    public static void main(){

        // Each next() reads one whitespace-delimited token, so topics, payloads and credentials
        // cannot contain spaces.
        Scanner s = new Scanner(System.in);

        // ======================================================================
        // connect to the MQTT broker
        // ======================================================================

        // get username, password and clientID
        System.out.print("Please input username and password.\nu>");
        userName = s.next();
        System.out.print("p>");
        password = s.next();
        System.out.print("Please input clientID\n>>");
        clientId = s.next();
        // get the IP address of the broker
        System.out.print("Please input broker's IP\nBrokerIP >>");
        String ip = s.next();
        broker = "tcp://" + ip + ":1883";
        // build the connection options object
        connectOptions = new MqttConnectionOptions();
        // clean session to reset state
        System.out.print("Clean session?(y/n)\n>>");
        // Only the exact tokens y and n are accepted; anything else exits with status 2 before a
        // connection is attempted.
        String choice = s.next();
        if (choice.equals("y")) {
            // MQTT 5 replaces clean session with clean start, which only decides whether an
            // existing session is discarded at connect.
            connectOptions.setCleanStart(true);
        } else if (choice.equals("n")) {
            connectOptions.setCleanStart(false);
        } else {
            System.exit(2);
        }
        System.out.print("Input session expiry time\n>>");
        // The interval is in seconds, so entering 3600 keeps the session for an hour after
        // disconnect; a non-numeric token throws InputMismatchException and ends the program
        // before any client exists.
        connectOptions.setSessionExpiryInterval(s.nextLong());
        // set username and password
        connectOptions.setUserName(userName);
        // The v5 options take the password as bytes, encoded with the platform default charset.
        connectOptions.setPassword(password.getBytes());
        // set keep-alive interval to zero(never ping the broker)
        connectOptions.setKeepAliveInterval(0);
        // set last will and testament (LWT)
        System.out.print("Input the will topic(null means no will message)\n>>");
        String willTopic = s.next();
        // The literal token null skips the will; any other token becomes the will topic.
        if (!willTopic.equals("null")) {
            System.out.print("Input the will message\n>>");
            String willMessagePayload = s.next();
            MqttMessage willMessage = new MqttMessage(willMessagePayload.getBytes(StandardCharsets.UTF_8));
            // The will keeps MqttMessage's default QoS and retain flag.
            connectOptions.setWill(willTopic, willMessage);
        }
        // connect
        try {
            // MemoryPersistence holds in-flight QoS state only in memory, so none of it survives a
            // restart.
            client = new MqttAsyncClient(broker, clientId, new MemoryPersistence());
            // Set before connect so messages delivered right after connecting, such as ones kept
            // by a resumed session, reach messageArrived.
            client.setCallback(new MqttCallback() {
                @Override
                public void disconnected(MqttDisconnectResponse mqttDisconnectResponse) {
                    System.out.println("Disconnected from broker.");
                }

                @Override
                public void mqttErrorOccurred(MqttException e) {
                    System.out.println("MQTT error occurred: " + e);
                }

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) {
                    System.out.println("Message arrived: ");
                    System.out.println("Topic: " + topic);
                    System.out.println("QoS: " + mqttMessage.getQos());
                    // The payload is decoded with the platform default charset, while this client
                    // encodes published payloads as UTF-8.
                    System.out.println("Message: " + new String(mqttMessage.getPayload()));
                }

                // These handlers are empty, so publish completion, connect completion and AUTH
                // packets produce no output.
                @Override
                public void deliveryComplete(IMqttToken iMqttToken) {
                }

                @Override
                public void connectComplete(boolean b, String s) {
                }

                @Override
                public void authPacketArrived(int i, MqttProperties mqttProperties) {

                }
            });
            IMqttToken token = client.connect(connectOptions);
            // Blocks until the broker accepts or refuses, so the menu appears only after the
            // attempt ends.
            token.waitForCompletion();
        } catch (MqttException e) {
            // A failed connect is printed but does not stop the program; control still reaches the
            // menu loop.
            System.out.println("reason " + e.getReasonCode());
            System.out.println("msg " + e.getMessage());
            System.out.println("loc " + e.getLocalizedMessage());
            System.out.println("cause " + e.getCause());
            System.out.println("except " + e);
            e.printStackTrace();
        }

        // ======================================================================
        // perform publishing, subscribing and disconnecting
        // ======================================================================
        while (true) {
            // This menu has no retained-publish option.
            System.out.print("Please input the path\n" +
                    "`p` to publish a message\n" +
                    "`s` to subscribe a topic\n" +
                    "`u` to unsubscribe a topic\n" +
                    "`d` to disconnect\n" +
                    "`exit` to exit\n" +
                    ">>");
            String path = s.next();
            switch (path){
                case "p":
                    System.out.print("Please input the topic.\n>>");
                    String topic = s.next();
                    System.out.print("please input the message payload.\n>>");
                    String messagePayload = s.next();
                    // The payload is encoded as UTF-8 and sent at QoS 2, exactly-once delivery.
                    MqttMessage message = new MqttMessage(messagePayload.getBytes(StandardCharsets.UTF_8));
                    message.setQos(2);
                    try {
                        // The returned token is not awaited, so this catch sees only errors raised
                        // when the request is issued.
                        client.publish(topic, message);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    break;
                case "s":
                    System.out.print("Input the topic\n>>");
                    topic = s.next();
                    try {
                        // Requests QoS 2; the broker may grant a lower level.
                        client.subscribe(topic, 2);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    break;

                case "u":
                    System.out.print("Input the topic\n>>");
                    topic = s.next();
                    try {
                        client.unsubscribe(topic);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    break;
                case "d":
                    try {
                        // Exit only follows a completed, successful disconnect. If disconnect
                        // throws, the trace is printed and the menu loop continues.
                        client.disconnect().waitForCompletion();
                        System.exit(0);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    break;
                case "exit":
                    // Exits without sending DISCONNECT, so the broker treats the close as abrupt
                    // and publishes any will message.
                    System.exit(0);
                    break;
                // Unknown tokens just lead to the next prompt.
                default:
                    break;
            }
        }
    }
}
