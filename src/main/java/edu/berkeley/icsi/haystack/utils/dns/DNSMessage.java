package edu.berkeley.icsi.haystack.utils.dns;

import java.nio.ByteBuffer;

/**
 * A whole DNS message: its header, questions and answers.
 */
public class DNSMessage {
    private final DNSQuestion[] questions;
    private final DNSAnswer[] answers;

    public DNSMessage(byte[] packet) throws DNSError {
        if (packet == null || packet.length < 12) {
            throw new DNSError("Truncated header");
        }
        ByteBuffer data = ByteBuffer.wrap(packet);
        int qdcount = data.getShort(4) & 0xffff;
        int ancount = data.getShort(6) & 0xffff;
        int offset = 12;
        questions = qdcount == 0 ? null : new DNSQuestion[qdcount];
        for (int i = 0; i < qdcount; i++) {
            questions[i] = new DNSQuestion(data, offset);
            offset += questions[i].unpackLen;
        }
        answers = ancount == 0 ? null : new DNSAnswer[ancount];
        for (int i = 0; i < ancount; i++) {
            answers[i] = new DNSAnswer(data, offset);
            offset += answers[i].unpackLen;
        }
    }

    /** The questions, or null when there are none. */
    public DNSQuestion[] getDNSQuestions() {
        return questions;
    }

    /** The answer records, or null when there are none. */
    public DNSAnswer[] getDNSAnswer() {
        return answers;
    }
}
