package pridanix.mirum.articlemodel.parser;

/** Thrown when an article package file cannot be read or is not supported. */
public class ArticleReaderException extends Exception {

    public ArticleReaderException(String message) {
        super(message);
    }

    public ArticleReaderException(Throwable cause) {
        super(cause);
    }
}
