package com.renvolia.framework.analytics;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.renvolia.framework.model.okhttp3.SharedSettingsManager;

/**
 * Creates the SQS client lazily, once, and keeps it until clearClients is called.
 */
public class AmazonClientManager {
	
    private static final String ENDPOINT = "sqs.eu-west-1.amazonaws.com";
    private AmazonSQSClient sqsClient = null;
    
    public AmazonSQSClient sqs() {
    	validateCredentials();
        return sqsClient;
    }
    
    /**
     * Returns at once if a client already exists. It is synchronized, so a concurrent first call
     * waits for the one client and its endpoint.
     */
    public synchronized void validateCredentials() {
        if (sqsClient != null){
        	return;
        }

        // Set socket timeout of 70s
        ClientConfiguration clientConf = new ClientConfiguration().withSocketTimeout(70 * 1000);
        
        SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();
        // The keys are read when the client is first created; clearClients is needed for new keys
        // to be picked up.
        AWSCredentials credentials = new BasicAWSCredentials(sharedSettingsManager.getAimAnalyticsAccessKey(), sharedSettingsManager.getAimAnalyticsSecretKey());
        sqsClient = new AmazonSQSClient(credentials, clientConf);
        // The client is fixed to the eu-west-1 SQS endpoint.
        sqsClient.setEndpoint(ENDPOINT);
    }
    
    public void clearClients() {
    	sqsClient = null;
    }
}
