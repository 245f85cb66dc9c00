// Replaces the on-device language model service (com.transsion.aicore.llm/.AICoreLLMService),
// which cannot be had. A plain stand-in: it takes LLMClient's binder calls and answers a query with
// an extractive summary of the text it was given (the sentences richest in the text's frequent
// words) and a title made of those words, streamed to the callback in two pieces.
package com.transsion.aicore.llm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.transsion.aicore.llmclient.IAICoreLLMService;
import com.transsion.aicore.llmclient.IResponseCallback;
import com.transsion.aicore.llmclient.LLMConstants;
import com.transsion.aicore.llmclient.LanguageData;
import com.transsion.aicore.llmclient.LanguageList;
import com.transsion.aicore.llmclient.ResponseData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AICoreLLMService extends Service {
    /** Longer texts are cut to this many characters before summarising (reported as cut off). */
    public static final int MAX_INPUT = 20000;

    private IResponseCallback callback;

    private final IAICoreLLMService.Stub binder = new IAICoreLLMService.Stub() {
        @Override
        public boolean initModel(int limitSize, IResponseCallback cb) {
            callback = cb;
            return cb != null;
        }

        @Override
        public boolean initBaseModel(int limitSize, int sceneTag, int initTimeout, IResponseCallback cb) {
            return initModel(limitSize, cb);
        }

        @Override
        public String pushQueryAsync(String content, int priority, String language) {
            IResponseCallback cb = callback;
            if (cb == null || content == null) {
                return "";
            }
            String taskId = UUID.randomUUID().toString();
            new Thread(() -> answer(cb, taskId, content)).start();
            return taskId;
        }

        @Override
        public String sendData(int sceneTag, int timeout, String content, int priority, String language) {
            return pushQueryAsync(content, priority, language);
        }

        @Override
        public String pushQueryStream(String content, int priority, int limitSize, String language) {
            return pushQueryAsync(content, priority, language);
        }

        @Override
        public String sendDataByStream(int sceneTag, int timeout, String content, int priority, int limitSize,
                                       String language) {
            return pushQueryAsync(content, priority, language);
        }

        @Override
        public void cancelTask(String taskId) {
        }

        @Override
        public void cancelGenerate(int sceneTag, String taskId) {
        }

        @Override
        public void destroyModel() {
            callback = null;
        }

        @Override
        public void destroyLLM(int sceneTag) {
            callback = null;
        }

        @Override
        public boolean destroyLLMService() {
            callback = null;
            return true;
        }

        @Override
        public LanguageList getSupportLanguage() {
            return new LanguageList(new ArrayList<>(Arrays.asList(new LanguageData("en-US", "en", 1))));
        }
    };

    private static void answer(IResponseCallback cb, String taskId, String content) {
        String[] result = summarize(content);
        String summary = result[1];
        int half = summary.indexOf(' ', summary.length() / 2);
        String first = half > 0 ? summary.substring(0, half) : summary;
        String rest = half > 0 ? summary.substring(half) : "";
        boolean cutOff = Boolean.parseBoolean(result[2]);
        try {
            cb.onResult(new ResponseData(0, taskId, result[0], first, LLMConstants.RESPONSE_IN, false, cutOff, 0,
                    "", "", 50));
            cb.onResult(new ResponseData(0, taskId, "", rest, LLMConstants.RESPONSE_END, true, cutOff, 0,
                    "", "", 100));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * {title, summary, cut off}: the summary keeps about a third of the sentences (one to three), those
     * whose words are most frequent in the whole text, in their order; the title is the three most
     * frequent words.
     */
    public static String[] summarize(String text) {
        boolean cutOff = text.length() > MAX_INPUT;
        String input = cutOff ? text.substring(0, MAX_INPUT) : text;
        String[] sentences = input.trim().split("(?<=[.!?。！？])\\s*");
        Map<String, Integer> freq = new HashMap<>();
        for (String word : input.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
            if (word.length() > 3) {
                freq.merge(word, 1, Integer::sum);
            }
        }
        double[] score = new double[sentences.length];
        for (int i = 0; i < sentences.length; i++) {
            String[] words = sentences[i].toLowerCase().split("[^\\p{L}\\p{N}]+");
            for (String word : words) {
                score[i] += freq.getOrDefault(word, 0);
            }
            score[i] /= Math.max(1, words.length);
        }
        int keep = Math.max(1, Math.min(3, sentences.length / 3));
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < sentences.length; i++) {
            order.add(i);
        }
        order.sort((a, b) -> Double.compare(score[b], score[a]));
        List<Integer> chosen = new ArrayList<>(order.subList(0, keep));
        chosen.sort(null);
        StringBuilder summary = new StringBuilder();
        for (int i : chosen) {
            summary.append(summary.length() > 0 ? " " : "").append(sentences[i].trim());
        }
        List<Map.Entry<String, Integer>> words = new ArrayList<>(freq.entrySet());
        words.sort((a, b) -> b.getValue() - a.getValue() != 0 ? b.getValue() - a.getValue() : a.getKey().compareTo(b.getKey()));
        StringBuilder title = new StringBuilder();
        for (int i = 0; i < Math.min(3, words.size()); i++) {
            String word = words.get(i).getKey();
            title.append(i > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return new String[]{title.toString(), summary.toString(), String.valueOf(cutOff)};
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
