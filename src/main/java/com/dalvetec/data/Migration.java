/*
 * Collects contacts for one domain and pushes them into a Solr collection reached through a
 * ZooKeeper URL. sendContactsToSolr stops when the map is empty, then makes sure a collection
 * exists for the domain id (passed as a string), inserts every contact in the map and finally
 * releases the Solr connection.
 */
package com.dalvetec.data;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.dalvetec.utils.SolrConnection;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Migration{
	long domainId;
	private ConcurrentMap<Long, ContactInfo> mapOfContacts = null;
	SolrConnection lvSolrConnection = null;
	String zookeeperURL = null;
	public Migration(long domain, String zookeeperUrl) {
		domainId = domain;
		zookeeperURL = zookeeperUrl;
		mapOfContacts = new ConcurrentHashMap<Long, ContactInfo>(); 
		lvSolrConnection = new SolrConnection();
	}
	
	
	public long getDomainId() {
		return domainId;
	}
	
	
	public void setDomainId(long domainId) {
		this.domainId = domainId;
	}
	
	
	/**
	 * Replaces the map created in the constructor; a null map would make sendContactsToSolr throw
	 * at its isEmpty check.
	 */
	public void setMapOfContacts(ConcurrentMap<Long, ContactInfo> mapOfContacts) {
		this.mapOfContacts = mapOfContacts;
	}
	
	public void sendContactsToSolr(){
		LoggerI log = Log5jImp.getInstance();
		log.debug("");
		log.debug("sending SCC contacts to SOLR");
		log.debug("");
		
		if (mapOfContacts.isEmpty()) {
			log.debug("  empty contact list");
			return;
		}
		
		if(!lvSolrConnection.checkCollectionByDomain(String.valueOf(domainId),zookeeperURL)) {
			log.debug(" Unable to create the collection");
			return;
		}
		log.debug("");
		log.debug("inserting contacts");
		log.debug("");
		lvSolrConnection.insertContacts(domainId,zookeeperURL,mapOfContacts,true);
		log.debug("");
		log.debug("deleting connection");
		log.debug("");
		lvSolrConnection.deleteConnection();
		
		
	}
	

}
