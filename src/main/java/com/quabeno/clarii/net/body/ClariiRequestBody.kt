/*
 * Empty open base class that the request payload data classes extend.
 */
package com.quabeno.clarii.net.body

open class ClariiRequestBody
