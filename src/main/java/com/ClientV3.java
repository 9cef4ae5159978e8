/*
 * Runs an interactive console session against an MQTT broker with the Paho v3 asynchronous client.
 * It first prompts for credentials, client ID, broker host, a clean-session choice and an optional
 * will message, builds the connect options from them, and blocks until the connect attempt ends.
 * It then loops over a text menu that publishes, publishes retained, subscribes, unsubscribes or
 * disconnects, using QoS 2 wherever a QoS is given. Incoming messages are printed by the callback
 * as they arrive, mixed in with the menu prompts. The static fields are written during setup, and
 * the loop keeps using the same client for every command.
 */
package com;

import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class ClientV3 {
    /**
     * Filled from the console in main and read only while the connect options and client are
     * built.
     */
    public static String userName;
    public static String password;
    public static String clientId;
    public static String broker;

    public static MqttConnectOptions connectOptions;
    /**
     * Created once in main before connecting; every menu command goes through this instance.
     */
    public static MqttAsyncClient client = null;

    /**
     * Printed at the top of each loop pass; the token typed next picks the switch case, and `pr`
     * is the retained form of `p`.
     */
    public static String helloString = "Please input the path\n" +
            "`p(r)` to publish a (retained)message\n" +
            "`s` to subscribe a topic\n" +
            "`u` to unsubscribe a topic\n" +
            "`d` to disconnect\n" +
            "`exit` to exit\n" +
            ">>";

    public static void main() {
        // One Scanner serves every prompt, and each next() reads a single whitespace-delimited
        // token, so no entry can contain spaces.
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
        // build the MqttConnectOptions object
        connectOptions = new MqttConnectOptions();
        // connect using MQTT v3.1.1
        connectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        // clean session to reset state
        System.out.print("Clean session?(y/n)\n>>");
        // Only the exact tokens y and n are accepted; anything else, including Y, exits with
        // status 2 before any connection is made.
        String choice = s.next();
        if (choice.equals("y")) {
            connectOptions.setCleanSession(true);
        } else if (choice.equals("n")) {
            connectOptions.setCleanSession(false);
        } else {
            System.exit(2);
        }
        // set username and password
        connectOptions.setUserName(userName);
        // The v3 options take the password as a char array.
        connectOptions.setPassword(password.toCharArray());
        // disable auto-reconnect and set keep-alive interval to zero(never ping the broker)
        connectOptions.setKeepAliveInterval(0);
        connectOptions.setAutomaticReconnect(false);
        // set last will and testament (LWT)
        System.out.print("Input the will topic(null means no will message)\n>>");
        String willTopic = s.next();
        // The literal token null skips the will; any other token becomes the will topic.
        if (!willTopic.equals("null")) {
            System.out.print("Input the will message\n>>");
            String willMessagePayload = s.next();
            // The will is sent at QoS 2 and not retained; getBytes here uses the platform default
            // charset, while published messages use UTF-8.
            connectOptions.setWill(willTopic, willMessagePayload.getBytes(), 2, false);
        }
        // connect
        try {
            // MemoryPersistence holds in-flight QoS state only in memory, so none of it survives a
            // restart of this program.
            client = new MqttAsyncClient(broker, clientId, new MemoryPersistence());
            // Registering the callback before connect means messages delivered right after
            // connecting, such as ones queued for a non-clean session, reach messageArrived.
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable throwable) {
                    System.out.println("\nLost connection.\n");
                }

                @Override
                public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
                    System.out.println("Message arrived");
                    System.out.println("Topic: " + topic);
                    System.out.println("QoS: " + mqttMessage.getQos());
                    // Printing the MqttMessage uses its toString, which renders the payload as
                    // text.
                    System.out.println("Payload: " + mqttMessage);
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                    
                }
            });
            IMqttToken token = client.connect(connectOptions);
            // Blocks until the broker accepts or refuses the connection, so the menu appears only
            // once the attempt has ended.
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
            System.out.print(helloString);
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
                        // publish returns a token that is not awaited, so this catch sees only
                        // errors raised when the request is issued.
                        client.publish(topic, message);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    break;
                case "pr":
                    System.out.print("Please input the topic.\n>>");
                    topic = s.next();
                    System.out.print("please input the message payload.\n>>");
                    messagePayload = s.next();
                    message = new MqttMessage(messagePayload.getBytes(StandardCharsets.UTF_8));
                    message.setQos(2);
                    // The broker keeps a retained message as the topic's last value and sends it
                    // to later subscribers.
                    message.setRetained(true);
                    try {
                        client.publish(topic, message);
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    break;
                case "s":
                    System.out.print("Input the topic\n>>");
                    topic = s.next();
                    try {
                        // Requests QoS 2; the broker may grant a lower level, and the token is not
                        // awaited.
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
                        client.disconnect().waitForCompletion();
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    // Waits for the disconnect to complete, then exits whether or not it succeeded.
                    System.exit(0);
                    break;
                case "exit":
                    // Exits without sending DISCONNECT, so the broker sees an abrupt close and
                    // publishes the will message if one was set.
                    System.exit(0);
                    break;
                // Unknown tokens just lead to the next prompt.
                default:
                    break;
            }
        }
    }
}
