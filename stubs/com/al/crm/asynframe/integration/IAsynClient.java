/*
 * Stand-in for the maker's async framework (com.al.crm.asynframe), which no registry serves: the
 * client that the host hands in as the Spring bean "asynClient".
 */
package com.al.crm.asynframe.integration;

public interface IAsynClient {

	Object invoke(String request);
}
