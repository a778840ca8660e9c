package kd.bos.government.observe.kafka;

import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Kafka 发送器：一个进程共用一个 producer，地址取自系统属性 bizMetrics.kafka.servers。
 */
public class KafkaSender {

    private static final String KEY_SERVERS = "bizMetrics.kafka.servers";

    private static KafkaProducer<String, String> producer;

    private KafkaSender() {
    }

    private static synchronized KafkaProducer<String, String> getProducer() {
        // Created on first use, so a missing address fails each send (and its retry) instead of
        // the class load.
        if (producer == null) {
            Properties props = new Properties();
            props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, System.getProperty(KEY_SERVERS));
            props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
            props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
            producer = new KafkaProducer<>(props);
        }
        return producer;
    }

    /**
     * Returns once the broker has the message; throws otherwise.
     */
    public static void send(String topic, String json) throws InterruptedException, ExecutionException {
        getProducer().send(new ProducerRecord<>(topic, json)).get();
    }
}
