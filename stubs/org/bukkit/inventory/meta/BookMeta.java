// Stand-in for the Bukkit API (not served by any reachable registry): see README, "The server stand-in".
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The meta of written and writable books. */
public class BookMeta extends ItemMeta {
    private String title, author;
    private List<String> pages = new ArrayList<>();

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public List<String> getPages() { return new ArrayList<>(pages); }
    public void setPages(String... pages) { this.pages = new ArrayList<>(List.of(pages)); }
    @Override public BookMeta clone() { BookMeta copy = (BookMeta) super.clone(); copy.pages = new ArrayList<>(pages); return copy; }
    @Override public boolean equals(Object o) { return super.equals(o) && o instanceof BookMeta b && Objects.equals(b.title, title) && Objects.equals(b.author, author) && b.pages.equals(pages); }
    @Override public int hashCode() { return Objects.hash(super.hashCode(), title, author, pages); }
}
