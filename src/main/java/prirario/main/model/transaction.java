/*
 * Holds one payment row: created date, amount, status and transaction id, all kept as the text
 * that was set.
 */
package prirario.main.model;

public class transaction {
    /**
     * amount is a String, so any sum or comparison needs parsing first, and each field is null
     * until set.
     */
    String created_date, amount, status, transaction_id;

    public String getCreated_date() {
        return created_date;
    }

    public void setCreated_date(String created_date) {
        this.created_date = created_date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }
}
