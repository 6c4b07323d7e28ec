<?xml version="1.0" encoding="utf-8"?>
<!-- Shows the data.xml of a workspace export as a web page: open data.xml in a browser. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:json="http://workspace.vendor.example/json" exclude-result-prefixes="json">
  <xsl:output method="html" encoding="utf-8"/>

  <xsl:template match="/workspace">
    <html>
      <head><title>Workspace export</title></head>
      <body>
        <h1>Items</h1>
        <xsl:apply-templates select="items/item"/>
        <h1>Users</h1>
        <ul><xsl:apply-templates select="users/user"/></ul>
        <h1>Groups</h1>
        <ul><xsl:apply-templates select="groups/group"/></ul>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="item">
    <div id="page-{@id}" style="margin-left: 1em; border-left: 1px solid #ccc; padding-left: 1em">
      <h2><xsl:value-of select="name"/> (<xsl:value-of select="type"/>)</h2>
      <p>Created by <xsl:value-of select="createdBy"/>, updated by <xsl:value-of select="updatedBy"/></p>
      <xsl:if test="value/json:text">
        <div><xsl:value-of select="value/json:text" disable-output-escaping="yes"/></div>
      </xsl:if>
      <xsl:for-each select="file">
        <p>File: <a href="files/{@id mod 100}/{@id}"><xsl:value-of select="."/></a></p>
      </xsl:for-each>
      <xsl:if test="accessRights">
        <p>Access:
          <xsl:for-each select="accessRights/*">
            <xsl:value-of select="."/> (<xsl:value-of select="@role"/>)<xsl:if test="position() != last()">, </xsl:if>
          </xsl:for-each>
        </p>
      </xsl:if>
      <xsl:for-each select="stories/story">
        <blockquote>
          <b><xsl:value-of select="createdBy"/>:</b> <xsl:apply-templates select="text"/>
          <xsl:for-each select="replies/reply">
            <blockquote><b><xsl:value-of select="createdBy"/>:</b> <xsl:apply-templates select="text"/></blockquote>
          </xsl:for-each>
        </blockquote>
      </xsl:for-each>
      <xsl:apply-templates select="items/item"/>
    </div>
  </xsl:template>

  <xsl:template match="text">
    <div><xsl:apply-templates/></div>
  </xsl:template>

  <xsl:template match="br">
    <br/>
  </xsl:template>

  <xsl:template match="user">
    <li><xsl:value-of select="fullname"/> (<xsl:value-of select="name"/>)<xsl:if test="@deleted = 'true'"> - deleted</xsl:if></li>
  </xsl:template>

  <xsl:template match="group">
    <li><xsl:value-of select="name"/>:
      <xsl:for-each select="members/*">
        <xsl:value-of select="."/><xsl:if test="position() != last()">, </xsl:if>
      </xsl:for-each>
    </li>
  </xsl:template>
</xsl:stylesheet>
