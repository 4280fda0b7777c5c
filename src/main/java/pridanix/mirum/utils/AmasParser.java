/*
 * Parses the account service's permission JSON into MasterAccount objects, each holding its
 * PreflightPublication list and its permission strings. parsePermissionResponse walks the
 * top-level array once, building each account's publications first because the account constructor
 * takes them. The permissions helper serves both the account and the publication level. Each
 * account is passed through the application's object graph before it is returned.
 */
package pridanix.mirum.utils;

import pridanix.mirum.MainApplication;
import pridanix.mirum.model.preflight.MasterAccount;
import pridanix.mirum.model.preflight.PreflightPublication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the permissions response of the account service (preflight): a JSON array of master
 * accounts, [{"id", "title", "permissions": [..], "publications": [{"id", "title", "name",
 * "href" (optional), "permissions": [..]}]}].
 */
@Singleton
public class AmasParser {

    private final ObjectMapper _mapper = new ObjectMapper();

    @Inject
    public AmasParser() {
    }

    public ArrayList<MasterAccount> parsePermissionResponse(InputStream in) throws IOException {
        JsonNode root = _mapper.readTree(in);
        // A top-level object or empty input is refused with an IOException rather than read as
        // zero accounts.
        if (root == null || !root.isArray()) {
            throw new IOException("The permissions response is not a list of accounts");
        }
        ArrayList<MasterAccount> accounts = new ArrayList<MasterAccount>();
        for (JsonNode accountNode : root) {
            ArrayList<PreflightPublication> publications = new ArrayList<PreflightPublication>();
            // path gives a missing node for an absent key, which iterates as empty, so an account
            // without "publications" gets an empty list. asText(null) turns absent strings into
            // null.
            for (JsonNode publicationNode : accountNode.path("publications")) {
                publications.add(new PreflightPublication(
                        publicationNode.path("id").asText(null),
                        publicationNode.path("title").asText(null),
                        publicationNode.path("name").asText(null),
                        publicationNode.path("href").asText(null),
                        permissions(publicationNode)));
            }
            MasterAccount account = new MasterAccount(accountNode.path("id").asText(null),
                    accountNode.path("title").asText(null), permissions(accountNode), publications);
            // The account persists itself through its injected executor.
            MainApplication.getApplication().getApplicationGraph().inject(account);
            accounts.add(account);
        }
        return accounts;
    }

    /**
     * A missing "permissions" key gives an empty list, never null. Every item goes through asText,
     * so a number 5 becomes "5".
     */
    private static ArrayList<String> permissions(JsonNode node) {
        ArrayList<String> permissions = new ArrayList<String>();
        for (JsonNode permission : node.path("permissions")) {
            permissions.add(permission.asText());
        }
        return permissions;
    }
}
