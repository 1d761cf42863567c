/*
 * Sends one HTML-formatted message per call to the Telegram Bot API's sendMessage method as a JSON
 * POST, through a shared static HTTP client. The reply's status is only logged, so a rejected
 * message raises nothing, while I/O errors escape unchecked through @SneakyThrows.
 */
package com.api.BetStrat.util;

import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelegramBotNotifications {

    private static final Logger LOGGER = LoggerFactory.getLogger(TelegramBotNotifications.class);

    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    /**
     * Posts the text to the chat TELEGRAM_CHAT_ID through the Bot API at TELEGRAM_API_URL with the
     * bot token TELEGRAM_BOT_TOKEN, all read from the environment; the text is HTML.
     */
    @SneakyThrows
    public static void sendToTelegram(String text) {
        String apiUrl = System.getenv().getOrDefault("TELEGRAM_API_URL", "https://api.telegram.org");
        // With the token test-token the path becomes /bottest-token/sendMessage, the path the test
        // reads from its fake server.
        HttpPost request = new HttpPost(apiUrl + "/bot" + System.getenv("TELEGRAM_BOT_TOKEN") + "/sendMessage");

        JSONObject message = new JSONObject();
        message.put("chat_id", System.getenv("TELEGRAM_CHAT_ID"));
        message.put("text", text);
        message.put("parse_mode", "HTML");
        // UTF-8 keeps emoji and accented names intact in the body.
        request.setEntity(new StringEntity(message.toString(), StandardCharsets.UTF_8));
        // This header takes the place of the text/plain type the StringEntity carries, so the API
        // reads the body as JSON.
        request.setHeader("Content-Type", "application/json");

        // Closing the response releases its connection; the reply body is never read.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            LOGGER.info("Response from Telegram: " + response.getStatusLine().toString());
        }
    }
}
