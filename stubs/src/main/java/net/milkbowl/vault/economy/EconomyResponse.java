// Stand-in for Vault's net.milkbowl.vault.economy.EconomyResponse (class): the outcome of a withdrawal or
// deposit. Only the constructor the stand-in economy uses and transactionSuccess(), which EconomyBridge reads.
package net.milkbowl.vault.economy;

public class EconomyResponse {

    public enum ResponseType { SUCCESS, FAILURE }

    public final ResponseType type;

    public EconomyResponse(ResponseType type) {
        this.type = type;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
