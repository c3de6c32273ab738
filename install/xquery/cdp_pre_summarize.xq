(: CDP pre-summarize query: turns one CDPReport file of a backup appliance into the form the CDP
   summarizer stores (see README, "CDP and ECM files"). $file_types holds the extensions counted on
   their own, joined with "/"; files of any other extension count under OTHERS. Hours are UTC. :)
declare variable $file_types as xs:string external;

declare function local:ext($name as xs:string, $types as xs:string*) as xs:string {
  let $e := if (contains($name, '.')) then lower-case(tokenize($name, '\.')[last()]) else ''
  return if ($e = $types) then $e else 'OTHERS'
};

declare function local:hour($ts as xs:string) as xs:integer {
  hours-from-dateTime(xs:dateTime('1970-01-01T00:00:00Z') + xs:dayTimeDuration('PT0.001S') * xs:decimal($ts))
};

declare function local:exts($files as element()*, $types as xs:string*) as element()* {
  for $e in distinct-values(for $f in $files return local:ext($f/@name, $types))
  let $fs := $files[local:ext(@name, $types) = $e]
  return <ext id="{$e}" fsize="{sum($fs/@size)}" fcount="{count($fs)}"/>
};

let $types := for $t in tokenize($file_types, '/') return lower-case($t)
let $r := /CDPReport
return
<cdp serial="{$r/@serial}" name="{$r/@name}" ts="{$r/@ts}">
  <capacity total_capacity="{$r/@total_capacity}" used_capacity="{$r/@used_capacity}"/>
  {
    for $a in $r/Agent
    let $files := $a/File
    return
    <agent name="{$a/@name}">
      <quota quota="{$a/@quota}" quota_used="{$a/@quota_used}" policy_name="{$a/@policy}"/>
      <summary id="{$a/@name}">{ local:exts($files, $types) }</summary>
      <details id="{$a/@name}">{
        for $e in distinct-values(for $f in $files return local:ext($f/@name, $types))
        return <ext id="{$e}">{
          for $f in $files[local:ext(@name, $types) = $e]
          return <file ts="{$f/@ts}" folder="{$f/@folder}" fname="{$f/@name}" fsize="{$f/@size}" op="{$f/@op}"/>
        }</ext>
      }</details>
    </agent>
  }
  {
    for $h in distinct-values(for $f in $r/Agent/File return local:hour($f/@ts))
    order by $h
    return <hour h="{$h}">{ local:exts($r/Agent/File[local:hour(@ts) = $h], $types) }</hour>
  }
</cdp>
