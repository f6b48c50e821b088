/*
 * Feeds hand-written JSON straight into the response parsers, without the service, to check each
 * shape they accept: a linked-list array of articles or feeds, a single ArticleData object, and a
 * body keyed by the metadata class's name. It also checks that a body under any other key makes
 * parse throw. Finally, it checks that handleMessage turns an error payload into a failure
 * callback carrying the message's number.
 */
package com.lorsavia.android.EasyEats.service.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;
import android.os.Message;

import com.lorsavia.android.EasyEats.service.BoundService;
import com.lorsavia.android.EasyEats.service.parser.ResponseParser;
import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.view.data.response.ArticlesMetadata;
import com.lorsavia.webreader.view.data.response.FeedMetadata;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shapes each parser reads: a list, one article, feeds, a one-key body; and a wrong key. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * The parsers' shared mapper, so the test reads JSON the same way the app does.
     */
    private final ObjectMapper mapper = ResponseParser.MAPPER;

    @Test
    public void eachParserReadsItsShapeAndFailsOnAWrongKey() throws Exception {
        // A null callback is enough when parse is called directly.
        ResponseParser articles = new ArticleOperation.ArticleResponseParser(null);
        ArticlesMetadata list = (ArticlesMetadata) articles.parse(
            "{\"linked-list\":[{\"articleId\":\"a\"},{\"articleId\":\"b\"}]}", mapper);
        assertEquals("b", list.getArticles().get(1).getArticleId());
        ArticleData one = ((ArticlesMetadata) articles.parse(
            "{\"ArticleData\":{\"articleId\":\"c\",\"articleBody\":\"<img src='/i.png'>\"}}", mapper)).getArticles().get(0);
        // A root-relative image source in an article body is rewritten onto the server's address.
        assertEquals("<img src='http://localhost:8765/i.png'>", one.getArticleBody());

        FeedMetadata feeds = (FeedMetadata) new FeedOperation.FeedResponseParser(null).parse(
            "{\"linked-list\":[{\"title\":\"T\",\"articles\":[{\"articleId\":\"f\"}]}]}", mapper);
        assertEquals("f", feeds.getFeeds().get(0).getArticles().get(0).getArticleId());

        // A plain ResponseParser is given the class to read; the body here is keyed by that
        // class's name.
        ResponseParser subscriber = new ResponseParser(null, SubscriberMetadata.class);
        assertEquals("S", ((SubscriberMetadata) subscriber.parse(
            "{\"SubscriberMetadata\":{\"subscriberId\":\"S\"}}", mapper)).getSubscriberId());

        for (ResponseParser parser : new ResponseParser[] { articles, subscriber }) {
            // An unexpected root key makes parse throw instead of returning an empty result.
            assertThrows(Exception.class, () -> parser.parse("{\"error\":{\"articleId\":\"x\"}}", mapper));
        }
        BoundService.Answer answer = new BoundService.Answer();
        Bundle data = new Bundle();
        // Status 0 and the error payload go under the keys the parser reads from the message's
        // data.
        data.putInt("com.lorsavia.status", 0);
        data.putString("com.lorsavia.payload", "{\"error\":\"bad\"}");
        // The message's what, 8, is the number the callback receives.
        Message msg = Message.obtain(null, 8);
        msg.setData(data);
        // handleMessage is called directly on the test thread, so the answer can be checked at
        // once with no waiting.
        new ResponseParser(answer, SubscriberMetadata.class).handleMessage(msg);
        assertEquals(8, answer.id);
        // The failure path set id to 8 and left result null.
        assertNull(answer.result);
    }
}
