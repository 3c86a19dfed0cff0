<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:output method="text"/>

    <xsl:template match="/state">
        <xsl:text>Environment&#10;</xsl:text>
        <xsl:for-each select="env/*">
            <xsl:value-of select="concat('  ', name(), ' = ', ., '&#10;')"/>
        </xsl:for-each>
        <xsl:text>Transitions&#10;</xsl:text>
        <xsl:for-each select="transition">
            <xsl:value-of select="concat('  ', number, ' ', name, '&#10;')"/>
        </xsl:for-each>
    </xsl:template>

    <xsl:template match="/error">
        <xsl:text>That transition can't be taken now.&#10;</xsl:text>
    </xsl:template>
</xsl:stylesheet>
