package pridanix.mirum.utils;

import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the articles.json of a development (PhoneGap) server: a JSON array of articles in the
 * delivery service's article format, each with "url", the absolute URL of its HTML. The articles
 * are marked as served from that server, and "url" becomes their "contentUrl" link unless they
 * have one.
 */
@Singleton
public class ArticlesJsonParser {

    private final EntityDeliveryServiceParser _entityParser;

    @Inject
    public ArticlesJsonParser(EntityDeliveryServiceParser entityParser) {
        _entityParser = entityParser;
    }

    public ArrayList<ArticleDescriptor> parse(InputStream in) throws IOException {
        JsonNode root;
        try {
            root = _entityParser.read(in);
        } catch (EntityDeliveryServiceParserException e) {
            throw new IOException(e);
        }
        ArrayList<ArticleDescriptor> articles = new ArrayList<ArticleDescriptor>();
        for (JsonNode node : root) {
            ArticleDescriptor desc = _entityParser.toArticle(node, false);
            desc.isServedFromPhoneGap = true;
            if (desc.url != null && !desc.links.containsKey("contentUrl")) {
                LinkDescriptor content = new LinkDescriptor();
                content.name = "contentUrl";
                content.href = desc.url;
                desc.links.put("contentUrl", content);
            }
            articles.add(desc);
        }
        return articles;
    }
}
