/*
 * Empty open base for payloads; TokenInterceptor parses replies with it as data.
 */
package com.quabeno.clarii.net.body

open class ClariiResponseData
