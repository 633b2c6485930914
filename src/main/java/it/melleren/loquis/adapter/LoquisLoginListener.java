/*
 * Single callback asking the host to start the Loquis login.
 */
package it.melleren.loquis.adapter;

public interface LoquisLoginListener {
    void  onLoquisLoginRequired();
}
