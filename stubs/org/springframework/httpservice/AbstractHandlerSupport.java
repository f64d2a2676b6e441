/*
 * Stand-in for the maker's HTTP service framework (org.springframework.httpservice, not Spring's
 * own), which no registry serves: the members that this project's resolvers use.
 */
package org.springframework.httpservice;

public abstract class AbstractHandlerSupport {
}
