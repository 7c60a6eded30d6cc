package com.obreno.utils;

public interface CredentialsListener
{
    void onCredentials(String username, String password, String userId);
}
